/*
 * Holds the proxy list endpoint, the preferences file name, the loader colours and the reply a
 * working proxy returns.
 */
package com.cyteria.Utilities;

import com.cyteria.R;

public class AppConstants {

    public static final String PROXY_SITE_LIST_URL = "https://mirror-b.example/api/domains.php";
    public static final String SHARED_PREFRENCES_FILENAME = "cyteria_proxyServers";
    public static final int LOADER_COLOUR_ONE = R.color.pink_A400;
    public static final int LOADER_COLOUR_TWO = R.color.blue_600;
    public static final int LOADER_COLOUR_THREE = R.color.green_500;
    /**
     * Compared with the whole ping.php body.
     */
    public static final String proxySuccessStatus = "cyteria_works";
}

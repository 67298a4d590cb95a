/*
 * Holds one stored autocomplete entry, the text a user submitted.
 */
package com.cyteria.model;

public class AutoComplete {

    public String autocomplete_text;

    public AutoComplete(String autocomplete_text) {
        this.autocomplete_text = autocomplete_text;
    }
}

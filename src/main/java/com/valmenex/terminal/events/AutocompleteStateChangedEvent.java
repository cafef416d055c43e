package com.valmenex.terminal.events;

/**
 * Posted when the stored autocomplete state of the terminal changes, so that open terminals read
 * it again.
 */
public class AutocompleteStateChangedEvent {
}

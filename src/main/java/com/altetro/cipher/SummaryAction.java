/*
 * Lists three choices: cancel, post, or take no action.
 */
package com.altetro.cipher;

public enum SummaryAction { CANCEL, POST, NONE }

/*
 * Declares an empty final class with no fields or methods.
 */
package com.altetro.cipher;

public final class WebViewStartup {}

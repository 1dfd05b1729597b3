package com.altetro.cipher;

public final class BuildConfig {
}

package com.lantario.jsbridge;

public final class R {
    private R() {
    }
}

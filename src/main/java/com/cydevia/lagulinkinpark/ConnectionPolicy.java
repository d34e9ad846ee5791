package com.cydevia.lagulinkinpark;

// SKELETON: to be written
final class ConnectionPolicy {
    static boolean isAllowed() { return true; }
    static boolean canDownload() { return true; }
}

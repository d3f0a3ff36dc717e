package org.galdevo;

public class GaldeVo {
    // the running node, null while none runs
    static GaldeVoInterface s_instance = null;

    public static GaldeVoInterface instance() {
        return s_instance;
    }
}

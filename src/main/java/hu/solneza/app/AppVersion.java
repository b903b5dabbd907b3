package hu.solneza.app;

import java.io.IOException;

/** The app's version, which Network tells the site, and the error of a page that wants a newer one. */
public final class AppVersion {
    public static final int CODE = 1;

    private AppVersion() {
    }

    public static final class UpdateRequired extends IOException {
        public UpdateRequired() {
            super("Az alkalmazás ezen verziója elavult. Frissítsd a legújabb verzióra a folytatáshoz.");
        }
    }
}

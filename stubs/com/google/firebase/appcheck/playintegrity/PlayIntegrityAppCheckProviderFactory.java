package com.google.firebase.appcheck.playintegrity;

/**
 * Stand-in for App Check's Play Integrity provider factory, which no registry serves. It makes no
 * attestation.
 */
public class PlayIntegrityAppCheckProviderFactory {
    private static final PlayIntegrityAppCheckProviderFactory INSTANCE = new PlayIntegrityAppCheckProviderFactory();

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }
}

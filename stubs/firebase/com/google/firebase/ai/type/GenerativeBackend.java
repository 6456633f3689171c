/* Stand-in for Firebase AI's backend choice (see FirebaseAI). */
package com.google.firebase.ai.type;

public final class GenerativeBackend {
    private GenerativeBackend() {}

    public static GenerativeBackend googleAI() {
        return new GenerativeBackend();
    }
}

/* Stand-in for Firebase AI's model response (see FirebaseAI). */
package com.google.firebase.ai.type;

public final class GenerateContentResponse {
    private final String text;

    public GenerateContentResponse(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

/* Stand-in for Firebase AI's Gemini model (see FirebaseAI). */
package com.google.firebase.ai;

public final class GenerativeModel {
    public final String modelName;

    GenerativeModel(String modelName) {
        this.modelName = modelName;
    }
}

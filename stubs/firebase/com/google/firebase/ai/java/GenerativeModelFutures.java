/* Stand-in for Firebase AI's future-based model for Java callers (see FirebaseAI). */
package com.google.firebase.ai.java;

import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.type.Content;

import java.util.List;

public final class GenerativeModelFutures {
    private final GenerativeModel model;

    private GenerativeModelFutures(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures(model);
    }

    public ChatFutures startChat(List<Content> history) {
        // The chat receives only the model's name, so generation settings never reach it.
        return new ChatFutures(model.modelName, history);
    }
}

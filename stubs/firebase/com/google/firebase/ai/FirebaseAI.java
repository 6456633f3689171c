/*
 * Stand-in for Firebase AI Logic with Gemini, which no served package can reach from here: the
 * members the app calls. The model's reply is computed from what it was sent (the model's name, the
 * question, the attached photo's size and the turns the chat holds, history included); see
 * com.google.firebase.ai.java.ChatFutures.
 */
package com.google.firebase.ai;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerativeBackend;

import java.util.List;

public final class FirebaseAI {
    private FirebaseAI() {}

    public static FirebaseAI getInstance(FirebaseApp app, GenerativeBackend backend) {
        return new FirebaseAI();
    }

    public GenerativeModel generativeModel(String modelName, Object generationConfig,
            List<?> safetySettings, List<?> tools, Object toolConfig, Content systemInstruction) {
        return new GenerativeModel(modelName);
    }
}

/* Stand-in for Firebase AI's message content: a role with text and image parts (see FirebaseAI). */
package com.google.firebase.ai.type;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Content {
    public final String role;
    /**
     * Parts here are raw String and Bitmap objects, whereas Firebase wraps them as TextPart and
     * ImagePart.
     */
    public final List<Object> parts;

    private Content(String role, List<Object> parts) {
        this.role = role;
        this.parts = Collections.unmodifiableList(parts);
    }

    public static final class Builder {
        private String role = "user";
        private final List<Object> parts = new ArrayList<>();

        public Builder setRole(String role) {
            this.role = role;
            return this;
        }

        public Builder addText(String text) {
            parts.add(text);
            return this;
        }

        public Builder addImage(Bitmap image) {
            parts.add(image);
            return this;
        }

        public Content build() {
            return new Content(role, new ArrayList<>(parts));
        }
    }
}

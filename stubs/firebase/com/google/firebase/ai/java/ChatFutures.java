/*
 * Stand-in for Firebase AI's chat for Java callers (see FirebaseAI). sendMessage answers off the
 * main thread with a reply made from the model's name, the question, the photo's size and the
 * number of turns the chat then holds, history included.
 */
package com.google.firebase.ai.java;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public final class ChatFutures {
    private final String modelName;
    private final List<Content> history;

    ChatFutures(String modelName, List<Content> history) {
        this.modelName = modelName;
        this.history = new ArrayList<>(history);
    }

    public ListenableFuture<GenerateContentResponse> sendMessage(Content prompt) {
        Reply reply = new Reply(() -> {
            StringBuilder text = new StringBuilder(modelName).append(" answers");
            for (Object part : prompt.parts) {
                if (part instanceof Bitmap) {
                    Bitmap photo = (Bitmap) part;
                    text.append(" on a ").append(photo.getWidth()).append('×').append(photo.getHeight())
                            .append(" photo");
                }
            }
            for (Object part : prompt.parts) {
                if (part instanceof String) text.append(": “").append(part).append('”');
            }
            synchronized (history) {
                history.add(prompt);
                int turns = (history.size() + 1) / 2;
                Content answer = new Content.Builder().setRole("model")
                        .addText(text.append(" (turn ").append(turns).append(')').toString()).build();
                history.add(answer);
                return new GenerateContentResponse(text.toString());
            }
        });
        // As with Firebase's futures, the request is launched from the main thread's queue, so the
        // caller has attached its listener before the reply can arrive.
        new Handler(Looper.getMainLooper()).post(() -> new Thread(reply, "gemini-stand-in").start());
        return reply;
    }

    private static final class Reply extends FutureTask<GenerateContentResponse>
            implements ListenableFuture<GenerateContentResponse> {
        private final List<Runnable> listeners = new ArrayList<>();

        Reply(java.util.concurrent.Callable<GenerateContentResponse> work) {
            super(work);
        }

        @Override public void addListener(Runnable listener, Executor executor) {
            synchronized (listeners) {
                if (!isDone()) {
                    listeners.add(() -> executor.execute(listener));
                    return;
                }
            }
            executor.execute(listener);
        }

        @Override protected void done() {
            synchronized (listeners) {
                listeners.forEach(Runnable::run);
                listeners.clear();
            }
        }
    }
}

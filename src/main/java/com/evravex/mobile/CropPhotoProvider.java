/*
 * Empty FileProvider subclass; CropAssistant builds its camera output URI through it.
 */
package com.evravex.mobile;

import androidx.core.content.FileProvider;

public final class CropPhotoProvider extends FileProvider {}

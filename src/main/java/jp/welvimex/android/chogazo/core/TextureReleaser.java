/*
 * Frees the GL textures behind each given texture and zeroes their ids, so a later uploadTextures
 * sees id 0 and uploads again; it runs as a glHandler callback.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import pagerender.TextureBase;
import app.texture.GlCallback;

/** Deletes the GL textures of the given textures on the rendering thread. */
public final class TextureReleaser implements GlCallback {
    public final TextureBase[] textures;

    public TextureReleaser(TextureBase[] textures) {
      this.textures = textures;
    }

    @Override
    public final void draw(@NonNull GL10 gl) {
      for (TextureBase page : textures) {
        if (page != null) {
          final int[] textureIds = page.textureIds;
          // A texture whose first id is 0 is taken as never uploaded and skipped, even if later
          // ids are set.
          if (textureIds[0] != 0) {
            for (int i = 0; i < textureIds.length; i++) {
              if (textureIds[i] != 0) {
                gl.glDeleteTextures(1, textureIds, i);
                textureIds[i] = 0;
              }
            }
          }
        }
      }
    }

  }

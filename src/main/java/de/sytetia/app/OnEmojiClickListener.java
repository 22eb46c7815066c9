/*
 * Callback that receives the asset path of a clicked emoji, used by the last-used grid in
 * MainActivity.
 */
package de.sytetia.app;

public interface OnEmojiClickListener {
  void onEmojiClicked(String assetPath);
}

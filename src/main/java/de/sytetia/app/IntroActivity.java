/*
 * Runs a two-slide onboarding screen built on AppIntro2 that asks the user to enable and then
 * choose the keyboard. Pressing done opens the system input-method settings and closes the intro.
 */
package de.sytetia.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createSlides();
    setProgressButtonEnabled(true);
  }

  /**
   * Both slides use the same keyboard drawable and differ only in their title, text and background
   * colour resources.
   */
  private void createSlides() {
    addSlide(AppIntroFragment.newInstance(getString(R.string.intro_enable_title), getString(R.string.intro_enable_text),
            R.drawable.intro_keyboard, ContextCompat.getColor(this, R.color.intro_enable)));
    addSlide(AppIntroFragment.newInstance(getString(R.string.intro_choose_title), getString(R.string.intro_choose_text),
            R.drawable.intro_keyboard, ContextCompat.getColor(this, R.color.intro_choose)));
  }

  /**
   * Done leads to the system's input-method settings, where the keyboard is turned on.
   */
  @Override
  public void onDonePressed(Fragment currentFragment) {
    super.onDonePressed(currentFragment);
    startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    // Finishing removes the intro from the back stack, so leaving the settings screen returns to
    // the screen that started it rather than to the slides.
    finish();
  }
}

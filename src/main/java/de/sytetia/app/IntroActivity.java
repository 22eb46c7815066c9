package de.sytetia.app;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;

/**
 * Intro screen built on AppIntro2.
 */
public class IntroActivity extends AppIntro2 {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Slides must be added before the progress button is configured.
    createSlides();
    setProgressButtonEnabled(true);
  }

  private void createSlides() {
  }
}

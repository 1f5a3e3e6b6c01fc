package com.belsarix.barcodegenerator;

import android.support.v4.content.FileProvider;

/** The provider of the generator's authority: Android tells providers apart by class. */
public class GeneratorFileProvider extends FileProvider {
}

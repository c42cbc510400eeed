package com.raldelio.yiguanmap.util;

import android.text.method.PasswordTransformationMethod;

/**
 * Shows the typed activation code masked, one dot a character.
 */
public class MaskTransformation extends PasswordTransformationMethod {
}

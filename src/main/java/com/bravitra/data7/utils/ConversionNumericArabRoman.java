/*
 * Declares a public class in the utils package that has no members.
 */
package com.bravitra.data7.utils;

public class ConversionNumericArabRoman {

}

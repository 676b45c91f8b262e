/*
 * Defines a single-method contract that maps a numeric amount to another value.
 */
package com.norsafen.nettuneup.utils;

public interface UnitConverter {

    double convert(double amount);

}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.brinofen.bos.component;

public class BOSHTQReq {
}

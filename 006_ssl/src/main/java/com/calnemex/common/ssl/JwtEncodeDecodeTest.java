/*
 * Declares a public class in this package that has no fields or methods.
 */
package com.calnemex.common.ssl;

public class JwtEncodeDecodeTest {

}

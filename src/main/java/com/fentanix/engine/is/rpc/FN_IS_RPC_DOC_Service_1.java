/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentanix.engine.is.rpc;

class FN_IS_RPC_DOC_Service_1 {
}

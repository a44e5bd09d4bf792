/*
 * An IOException subtype with a message, visible only within this package.
 */
package com.sybevex.android.network;

import java.io.IOException;

class IllegalResponseException extends IOException {
  IllegalResponseException(String message) {
    super(message);
  }
}

package com.torsazo.log.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a type or member as part of the log SDK's public API; the value is the API version that
 * brought it.
 */
@Documented
public @interface PublicApi {
  int value();
}

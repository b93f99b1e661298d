/*
 * Empty final class with no members or behavior.
 */
package com.zenvivex.yourbox;

public final class Placeholder {
}

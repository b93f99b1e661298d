/*
 * Stand-in for the Volcengine APMPlus crash SDK (served by no registry here): how a crash report
 * ends the process.
 */
package com.apm.insight;

public enum ExitType {
    EXCEPTION
}

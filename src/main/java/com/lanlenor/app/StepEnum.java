/*
 * Stages of searching for a working address, plus finish and error.
 */
package com.lanlenor.app;

/**
 * 查找可用地址的步骤
 */
public enum StepEnum {
    LOCAL,
    PACKAGE,
    BACKUP_A,
    BACKUP_B,
    GET_OSS,
    LOAD_OSS,
    FINISH,
    ERROR
}

/*
 * Names three choices: backup, dontBackup and newDatabase, with no behaviour attached.
 */
package com.nordedex.iseek.application;

enum BackupChoice {
    backup,
    dontBackup,
    newDatabase,

}

package com.tallarix.urm.core;

/**
 * Interface to describe general information about the URM system as a whole.
 */
public interface IURMInfo {
}

package com.mivorio.dev741423.app815145;

/**
 * Audio screens keep a field of this type, cleared when the cache service disconnects; it holds
 * nothing yet.
 */
public class AudioHelper {
}

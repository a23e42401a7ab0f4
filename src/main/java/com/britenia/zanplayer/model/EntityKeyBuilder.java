package com.britenia.zanplayer.model;

/**
 * Builds the order key of a tip: the entity kind, its id and the time, e.g. "al_12_1500000000000".
 */
public class EntityKeyBuilder {

    public static String buildKey(String entity, Integer entityId) {
        return entity + "_" + entityId + "_" + System.currentTimeMillis();
    }
}

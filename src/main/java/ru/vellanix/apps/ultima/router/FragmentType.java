package ru.vellanix.apps.ultima.router;

/**
 * The screens an activity intent can ask for.
 */
public enum FragmentType {
    PLAYER
}

/*
 * Stand-in for the game's PlayerManager (intermediary name class_3324): the players online.
 */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList. */
    public List<class_3222> method_14571() {
        return players;
    }
}

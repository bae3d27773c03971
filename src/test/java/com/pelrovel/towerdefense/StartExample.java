package com.pelrovel.towerdefense;

import org.junit.Test;

/**
 * The README's start: Android starts the game from a link (-Dlink=...), and this plays the Unity
 * engine's part, as the game's scripts do, printing the room id and every message Unity receives.
 * Not part of the default test run.
 */
public class StartExample extends GameTest {
    @Test
    public void start() {
        launch(System.getProperty("link"));
        activity.setUnityGameObjectName("GameManager");
        System.out.println("room id: " + activity.getRoomID());
        for (String message : unity()) System.out.println("Unity <- " + message);
    }
}

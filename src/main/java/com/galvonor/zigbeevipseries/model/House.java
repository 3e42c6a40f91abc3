/*
 * Top-level model that holds a name, a list of rooms and a list of scenes. Both list getters
 * create the list on demand, so callers always receive a non-null Vector.
 */
package com.galvonor.zigbeevipseries.model;

import java.util.Vector;

/**
 * 居住类
 */

public class House {
    private Vector<Room> rooms;
    private String name;
    private Vector<Scene> scenes;

    /**
     * A null or empty list is replaced by a new list holding one room named "DefalutRoom", so the
     * result is never empty. This also replaces an empty list that was passed to setRooms.
     */
    public Vector<Room> getRooms() {
        if (rooms == null || rooms.isEmpty()) {
            Room defaultRoom = new Room();
            defaultRoom.setName("DefalutRoom");
            rooms = new Vector<Room>();
            rooms.add(defaultRoom);
        }
        return rooms;
    }

    public void setRooms(Vector<Room> rooms) {
        this.rooms = rooms;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike rooms, scenes are created empty, with no default entry.
     */
    public Vector<Scene> getScenes() {
        if (scenes == null) {
            scenes = new Vector<Scene>();
        }
        return scenes;
    }

    public void setScenes(Vector<Scene> scenes) {
        this.scenes = scenes;
    }
}

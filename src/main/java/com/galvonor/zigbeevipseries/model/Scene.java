/*
 * A scene record: a numeric id fixed at construction, plus a name and a Vector of devices, both of
 * which stay null until their setters run.
 */
package com.galvonor.zigbeevipseries.model;

import java.util.Vector;

/**
 * 场景类
 */

public class Scene {
    //场景ID
    private int id;
    //场景名称
    private String name;
    //场景中的设备
    private Vector<Device> vector;

    public Scene(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored Vector itself, not a copy, so changes made through it change this scene's
     * devices; it is null before setVector.
     */
    public Vector<Device> getVector() {
        return vector;
    }

    public void setVector(Vector<Device> vector) {
        this.vector = vector;
    }

    /**
     * Spinners show the scene by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}

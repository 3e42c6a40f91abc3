/*
 * An empty class with no fields, no constructors and no methods of its own.
 */
package com.galvonor.zigbeevipseries.adapter;

public class ScenarioAdapter {

}

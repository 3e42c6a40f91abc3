/*
 * Stand-in for the TourGuide library's Pointer (see TourGuide.java): set, a dot marks the target.
 */
package tourguide.tourguide;

public class Pointer {
}

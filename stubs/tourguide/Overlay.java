/*
 * Stand-in for the TourGuide library's Overlay (see TourGuide.java): set, it dims the screen
 * behind the tooltip.
 */
package tourguide.tourguide;

public class Overlay {
}

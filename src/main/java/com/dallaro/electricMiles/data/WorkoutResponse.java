/*
 * Attaches the parsed workout to the entry built by the note response.
 */
package com.dallaro.electricMiles.data;

public class WorkoutResponse extends NoteResponse {
	Workout workout;
	Location location;

	@Override
	Entry getEntry(){
		Entry e = super.getEntry();
		e.workout=workout;
		return e;
	}

}

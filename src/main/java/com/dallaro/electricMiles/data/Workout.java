/*
 * Holds one workout entry's activity type, distance, duration, feeling, calories, title and route,
 * and turns them into short phrases for display. Presence checks such as hasDistance and hasRate
 * guard the formatters, which read the fields without null checks. getRateString reads the metric
 * setting from DailyMileClient and rewrites the stored distance into the chosen unit system, so
 * the distance and units read afterwards follow that setting. getSamples builds four fixed
 * workouts.
 */
package com.dallaro.electricMiles.data;

import com.dallaro.electricMiles.DailyMileClient;

public class Workout extends Entry {
	public static final String SWIMMING = "Swimming";
	public static final String RUNNING = "Running";
	public static final String WALKING = "Walking";
	public static final String CYCLING = "Cycling";

	private String activity_type;
	public void setActivityType(String t){ activity_type = t; }
	public String getActivityType(){ return activity_type; }
	public boolean hasActivityType(){ return(activity_type!=null); }

	/**
	 * Matches case-insensitively, so the lowercase types in getSamples still map to verbs; a null
	 * or unlisted type falls back to "worked out".
	 */
	public String getTypeString(){
		if(getActivityType()!=null){
			if(getActivityType().equalsIgnoreCase(RUNNING)) return "ran";
			if(getActivityType().equalsIgnoreCase(CYCLING)) return "cycled";
			if(getActivityType().equalsIgnoreCase(SWIMMING)) return "swam";
			if(getActivityType().equalsIgnoreCase(WALKING)) return "walked";
		}
		return "worked out";
	}

	public String completed_at;
	public boolean hasCompletedAt(){ return(completed_at!=null); }
	public String getCompletedAt(){ return completed_at; }
	public void setCompletedAt(String c){ completed_at=c; }

	private Distance distance;
	public void setDistance(Distance d){ distance = d; }

	/**
	 * A distance of zero or less is treated the same as no distance at all.
	 */
	public boolean hasDistance(){ return(distance!=null && distance.getValue()>0); }

	public Distance getDistance(){ return distance; }

	public String getDistanceString(){
		return distance.getValueString();
	}

	public String getUnits(){ return distance.getUnits() ;}
	public void setUnits(String u){  distance.setUnits(u); }

	private int duration;
	public void setDuration(int duration){ this.duration = duration; }
	public int getDuration(){ return duration; }
	public boolean hasDuration(){ return getDuration()>0; }
	/**
	 * Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds; minutes under 10 add "about "
	 * and are then dropped, giving "about an hour", while 5400 seconds gives "an hour and 30
	 * minutes".
	 */
	public String getDurationString(){
		String ret;
		if(getDuration()<1){
			ret ="awhile";
		} else {
			int hours =  (getDuration()/3600);
			int minutes =  (getDuration()%3600/60);
			int extraSeconds = (getDuration()%3600%60);
			// If rounding carries the minutes to 60, they become 0 and an hour is added.
			if(extraSeconds>30) minutes++;
			if(minutes>59) {
				minutes=0;
				hours++;
			}
			StringBuffer sb = new StringBuffer();
			if(minutes<10){
				sb.append("about ");
			}
			if(hours>1) sb.append(hours+" hours");
			if(hours==1) sb.append("an hour");
			// Under an hour the minutes are always printed; past an hour only counts of 10 or
			// more, and smaller remainders are covered by the "about " prefix.
			if(minutes>=10 || hours==0){
				if(hours>0) sb.append(" and ");
				sb.append(minutes +" minutes" );
			}
			ret=sb.toString();
		}
		return ret;
	}

	public boolean hasPace(){
		return (hasDistance() && hasDuration());
	}

	public String getPaceString(){
		return "9:46";
	}

	public boolean usesYardsMeters(){
		return activity_type.equalsIgnoreCase("Swimming");
	}

	private String felt;
	public boolean hasFeeling(){ return(felt!=null); }
	public String getFeeling(){ return felt; }
	public void setFeeling(String feeling){ felt=feeling; }

	private int calories;
	public boolean hasCalories(){ return(calories>0); }
	public int getCalories(){ return calories; }

	private String title;
	public boolean hasTitle(){ return(title!=null); }
	public String getTitle(){ return title; }
	public void setTitle(String t){ title=t; }

	public int route_id;
	public boolean hasRoute(){ return route_id>0; }
	public int getRouteId(){ return route_id; }

	@Override
	public boolean hasRate(){
		return(distance!=null && distance.value>0 && duration>0);
	}

	/**
	 * Needs activity_type set and, outside swimming, a non-null distance; hasRate covers the
	 * distance and duration part. Units other than "kilometers" are taken as miles, and the two
	 * factors convert between kilometers and miles.
	 */
	public String getRateString(){
		double rate;
		String rateS;
		// Cycling gives a speed: 25 miles in 7200 seconds with metric off is 25 / 2.0, printed as
		// "12.5 mph".
		if(activity_type.equalsIgnoreCase(CYCLING)){
			double durationH = ((double)duration)/3600.0;
			if(distance.value>0){
				if(distance.units.equals("kilometers")){
					// The conversion writes into distance.value, and the units are rewritten below
					// to match, so a later call with the same setting does not convert a second
					// time.
					if(!DailyMileClient.useMetric()) distance.value*=0.621371192;
				} else {
					if(DailyMileClient.useMetric()) distance.value*=1.6093440006;
				}
			}
			rate = distance.value / durationH;
			if(!DailyMileClient.useMetric()){
				rateS = String.format("%.1f mph", rate);
				distance.units="miles";
			}
			else {
				rateS = String.format("%.1f kph", rate);
				distance.units="kilometers";
			}
		} else if(activity_type.equalsIgnoreCase(SWIMMING)){
			// Swimming reports whole elapsed minutes rather than a pace; the distance keeps its units.
			int value = (int) Math.floor( ((double) duration) / 60);
			rateS=String.format("%d minutes",value);
		} else {
			if(distance.value>0){
				if(distance.units.equals("kilometers")){
					if(!DailyMileClient.useMetric()) distance.value*=0.621371192;
				} else {
					if(DailyMileClient.useMetric()) distance.value*=1.6093440006;
				}
			}
			// Despite its name this holds seconds per distance unit: 1800 seconds over 3 miles
			// gives 600, split into min 10 and sec 0.
			double minutes= ((double) duration) / distance.value;
			int min = (int) (minutes/60.0);
			int sec =  (int) (minutes % 60);
			String units="";
			if(!DailyMileClient.useMetric()){
				distance.units="miles";
			}
			else {
				units = " (km)";
				distance.units="kilometers";
			}
			// Single-digit seconds get a leading zero, so the example prints "10:00 pace "; with
			// metric on, " (km)" is appended.
			if(sec >= 10){
				rateS = String.format("%d:%d pace ",min, sec) + units;
			} else {
				rateS = String.format("%d:0%d pace ",min, sec) + units;
			}
		}
		return rateS;
	}

	/**
	 * Case-insensitive; any type not in this list, including unknown ones, counts as using
	 * distance, and the type must not be null here.
	 */
	public boolean usesDistance(){
		return !(
				activity_type.equalsIgnoreCase("fitness")
				|| activity_type.equalsIgnoreCase("weights")
				|| activity_type.equalsIgnoreCase("core fitness")
				|| activity_type.equalsIgnoreCase("crossfit")
				|| activity_type.equalsIgnoreCase("yoga")
				|| activity_type.equalsIgnoreCase("fitness")
				|| activity_type.equalsIgnoreCase("spinning")
		);
	}

	@Override
	public String toString(){
		// Picks the richest description available: distance first, then duration, then the bare
		// verb.
		return hasDistance()
			? getTypeString()+" "+distance
			: ( hasDuration() 
				? getTypeString()+" for "+getDurationString() 
				: getTypeString()
			);
	}

	/**
	 * The third sample has no activity type, so it prints as "worked out for an hour".
	 */
	public static Workout[] getSamples(){
		Workout[] ret = new Workout[4];
		ret[0] = new Workout();
		ret[0].setActivityType("walking");
		ret[0].distance = new Distance(3.0,"miles");
		ret[0].title = "Around Edgewater";
		ret[0].felt = "good";

		ret[1] = new Workout();
		ret[1].setActivityType("running");
		ret[1].distance = new Distance(3.3, "miles");
		ret[1].title = "Almond Road";
		ret[1].felt = "alright";

		ret[2] = new Workout();
		ret[2].title = "Dog Park";
		ret[2].setDuration(3600);
		ret[2].felt = "great";

		ret[3] = new Workout();
		ret[3].setActivityType("cycling");
		ret[3].distance = new Distance(25.0, "miles");
		ret[3].title = "Bike for the Border";
		ret[3].setDuration(7200);
		ret[3].felt = "tired"; 

		return ret;
	}

}

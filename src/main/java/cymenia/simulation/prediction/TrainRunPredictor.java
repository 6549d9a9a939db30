/*
 * Predicts each train's future run and, for trains without ETCS3 support, a blocking-time
 * stairway: a list of resource occupancies in travel order, each with a grant time and a release
 * time. initPrediction must run first for a train. It builds a course with
 * Utilities.OPT_CALCULATOR and derives the stairway from the resources the train already holds and
 * from the groups of resources it will request later. Later request events push the affected
 * entries back by the delay seen. Release events drop the head entry, so the list always starts at
 * the oldest resource still held.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainRunPredictor{
	public Map<AbstractTrainSimulator, List<ResourceOccupancy>> getPredictiedBlockingTimeMap()	{
		return predictedBlockingTime;
	}	

	
	/**
	 * 列車が進路を要求されるイベントを受け取った際に呼び出される
	 * 最初の一度しか処理を行わない（初期化）
	 */
	public void initPrediction(RequestResourceEvent requestEvent, Time currentTime) {
		// Keyed by train, so a second request event for the same train changes nothing here,
		// including requestUpdateTimeMap.
		AbstractTrainSimulator train = requestEvent.getSource();
		if(!predictedCourseMap.containsKey(train)) {
			Course course = buildCourse(train.getTripSection(), train.getTrainDefinition(), Utilities.OPT_CALCULATOR);
			predictedCourseMap.put(train, course);
			// ETCS3 trains get a course but no stairway, so later lookups for them return null.
			if(!train.getTrainDefinition().isSupport(ATPSystem.ETCS3)) {
				predictedBlockingTime.put(train, buildBlockingTimeStairway(train, course));
			}
			requestUpdateTimeMap.put(requestEvent, currentTime);
		}
	}
	
	public void updateBlockingTimeStairway(RequestResourceEvent requestEvent, Time currentTime) {
		if(requestEvent.getSource().getTrainDefinition().isSupport(ATPSystem.ETCS3)) return;
		
		AbstractTrainSimulator train = requestEvent.getSource();
		// Null when this event was never recorded by initPrediction or by an earlier update.
		Time lastUpdateTime = requestUpdateTimeMap.get(requestEvent);
		
		List<IInfrastructureResource> requestedResources = requestEvent.getRequestedResources();
		//前回イベントの登録時間・あるいは、今回イベントの登録時間から計算
		Duration offset = currentTime.getDifference(requestEvent.getScheduleTime());
		// If an earlier update already charged the delay up to lastUpdateTime, only the time since
		// then is added. For example, with schedule 100 s, a last update at 130 s and now 150 s,
		// the offset is 20 s rather than 50 s, so the same delay is not counted twice.
		if(lastUpdateTime != null && requestEvent.getScheduleTime().compareTo(lastUpdateTime) <  0) {
			offset = currentTime.getDifference(lastUpdateTime);
		}
		// Recorded before the zero check, so a zero-offset call still moves the baseline for the
		// next call.
		requestUpdateTimeMap.put(requestEvent, currentTime);
		
		if(offset.getTotalSeconds() == 0)
			return;
		
		List<ResourceOccupancy> blockingTimeStairway = predictedBlockingTime.get(train);
		shiftByOffset(blockingTimeStairway, requestedResources,offset);
	}
	
	/** オフセット時間だけ閉塞開放時間を延期する */
	private void shiftByOffset(List<ResourceOccupancy> blockingTimeStairway, List<IInfrastructureResource> requestedResources, Duration offset) {
		// The match is made against the first requested resource only. For a stairway A1, A2
		// (route R1), B1, B2 (route R2) and a request starting at B1 (index 2), the walk back
		// marks A2 and then A1 with true, stopping at a route change or at the list start. B1 and
		// B2 then get the offset with false.
		boolean isFound = false;
		int index = 0;
		for(ResourceOccupancy resourceOccupancy : blockingTimeStairway) {
			if(!isFound && (resourceOccupancy.getResource()).equals(requestedResources.get(0))) {
				isFound = true;
				if(index > 0) {
					// Casts assume every stairway entry is a PartialRouteResource.
					Route lastRoute = ((PartialRouteResource)blockingTimeStairway.get(index-1).getResource()).getPartialRoute().getRoute();
					for(int i =1; index-i >= 0; i++) {
						Route route =((PartialRouteResource)blockingTimeStairway.get(index-i).getResource()).getPartialRoute().getRoute();
						if(!route.equals(lastRoute)) {
							break;
						}
						blockingTimeStairway.get(index - i).addPending(offset, true);
					}
				}
			}
			// Once the match is found, it and every later entry are postponed.
			if(isFound) resourceOccupancy.addPending(offset, false);
			index++;
		}
	}
	
	public void updateBlockingTimeStairway(ReleaseResourceEvent releaseEvent) {
		List<ResourceOccupancy> blockingTimeStairway = predictedBlockingTime.get(releaseEvent.getSource());
		// Only the head entry can match, so releases are expected in stairway order; a release of
		// any other resource leaves the list unchanged.
		if(blockingTimeStairway != null && blockingTimeStairway.get(0).getResource().equals(releaseEvent.getResource())) {
			blockingTimeStairway.subList(0, 1).clear();
		}
	}	
	
	/**
	 * Linear search by partial route. It returns null when the train has no stairway or when no
	 * entry matches.
	 */
	public ResourceOccupancy getPredictedOccupancyResource(AbstractTrainSimulator train, PartialRoute paritalRoute) {
		List<ResourceOccupancy> btw = getPredictiedBlockingTimeMap().get(train);
		if(btw == null)	{
			return null;
		}
		for(ResourceOccupancy resourceOccupancy : btw) {
			if(((PartialRouteResource)(resourceOccupancy.getResource())).getPartialRoute().equals(paritalRoute)) {
				return resourceOccupancy;
			}
		}
		return null;
	}
	
	/** 将来のコースを計算する */
	public static Course buildCourse(TripSection tripSection, TrainDefinition trainDef, int mode)
	{
		// Joins the paths between consecutive trip elements, so n elements give n-1 path segments.
		LinkPath validPath = LinkPath.create();
		for(int i = 0; i < tripSection.getTripElements().size() - 1; i++)
		{
			validPath.append(tripSection.getNextPathStartFrom(i));
		}	
		IRunningDynamicCalculator rdc = Utilities.getCalculator(trainDef, tripSection, mode);
		// The course starts at time 0 and at standstill from the trip's start head position.
		// Course distances used later are measured from this head position.
		Course course = rdc.buildCourse(
				new TrainDynamics(Time.getInstance(0), tripSection.getStartHeadPosition(), Velocity.fromKilometerPerHour(0)),
				validPath, 0, Duration.fromTotalSecond(0));
		return course;
	}	
	
	
	private List<ResourceOccupancy> buildBlockingTimeStairway(AbstractTrainSimulator train, Course course) {
		// 閉塞開放予測閉塞時間
		TrainDynamics status = course.getInitialStatus();
		List<ResourceOccupancy> blockingTimeStairway = new ArrayList<>();
		double headDistanceInOR = 0;		// 運用区間内占有距離（列車先端）
		double headDistanceToNextRoute = -1;	//次の進路のための信号機までの距離
		Length trainLength = train.getTrainDefinition().getLength();
		Length totalCourseLength = course.getLength();
		
		//列車が通過したルート距離の合計を計算
		for(IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource)resource).getPartialRoute();
			Length partialRouteLength = partialRoute.getPath().getLength();		
			
			if(partialRoute.getPath().include(status.getHeadPosition())) {
				headDistanceToNextRoute = partialRoute.getPath().getPartialPath(status.getHeadPosition()).getLength().getMeter();
				headDistanceInOR +=partialRouteLength.getMeter() - headDistanceToNextRoute;
			}
			else if(headDistanceToNextRoute >=0) {
				headDistanceToNextRoute +=partialRouteLength.getMeter();
			}
			else {
				headDistanceInOR += partialRouteLength.getMeter();
			}
		}
		 //最後尾在線位置初期値
		double releaseDistanceInMeter = trainLength.getMeter()  - headDistanceInOR;
		for(IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource)resource).getPartialRoute();
			Time grantTime = train.getOccupancy(resource).getGrantTime();
			Time releaseTime;
			 //ルートを通過するのに要する距離を加算
			releaseDistanceInMeter += partialRoute.getPath().getLength().getMeter();	
			
			// Resources the tail has already left give a non-positive distance and are skipped.
			// Distances past the course end are clamped to its length.
			if(releaseDistanceInMeter > 0) {
				releaseTime = course.getDynamics(releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength : Length.fromMeter(releaseDistanceInMeter), false).getTime();
				blockingTimeStairway.add(ResourceOccupancy.create(resource, grantTime, releaseTime));
			}
		}

		List<IInfrastructureResource> resourceBeforeRoute = new ArrayList<>();
		resourceBeforeRoute.addAll(train.getOccupiedResources());
		// Each list is one route's group of resources, and all of them share one grant time.
		for(List<IInfrastructureResource> routeResources : train.getMaximumRequiredResourcesInPartialReleasing()) {
			double routeLenghtInMeter = 0;
			for(IInfrastructureResource resource : routeResources) {
				PartialRoute partialRoute = ((PartialRouteResource)resource).getPartialRoute();
				routeLenghtInMeter += partialRoute.getPath().getLength().getMeter();
			}
			//パス長から進路開放距離を取得
			Length dist_GP_NextRoute = train.getDistanceForGrantingResources(routeResources);
			
			//進路を要求可能になる時点での先端閉塞までの距離を計算
			Length dist_Head_GP = getGrantDistance(headDistanceToNextRoute, routeLenghtInMeter, dist_GP_NextRoute);
			// This is reached when the grant distance is still negative after the clamping in
			// getGrantDistance.
			if(dist_Head_GP.getMeter() < 0) {
				dist_GP_NextRoute = train.getDistanceForGrantingResources(routeResources);
				dist_Head_GP = getGrantDistance(headDistanceToNextRoute, routeLenghtInMeter, dist_GP_NextRoute);				
			}
			//予約開始時間を計算
			Time grantTime = course.getDynamics(dist_Head_GP,true).getTime();
			
			LinkPath routePath = LinkPath.create();
			for(IInfrastructureResource resource : routeResources) {
				PartialRoute partialRoute = ((PartialRouteResource)resource).getPartialRoute();
				// Release distances keep accumulating from the held resources, so the order of
				// release times follows the order of travel.
				releaseDistanceInMeter += partialRoute.getPath().getLength().getMeter();
				Time releaseTime = course.getDynamics(releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength :Length.fromMeter(releaseDistanceInMeter), false).getTime();
				blockingTimeStairway.add(ResourceOccupancy.create(resource, grantTime, releaseTime));
				routePath.append(partialRoute.getPath());
			}
			resourceBeforeRoute.addAll(routeResources);
		}
		
		return blockingTimeStairway;
	}	
	/**
	 * The parameter is a local copy, so changes to headDistanceToNextRoute are not seen by the
	 * caller. For example, with the head 40 m before the end of the held region, a 300 m route and
	 * a grant distance of 200 m, the result is 40+300-200=140 m. A result below zero is raised to
	 * 0.
	 */
	private Length getGrantDistance(double headDistanceToNextRoute, double routeLenghtInMeter, Length distance) {
		double grantMeter = 0;
		
		//次の進路に入っている場合 先端から終端の距離でGPに到達するかどうかの判定
		if(headDistanceToNextRoute > 0) {
			headDistanceToNextRoute += routeLenghtInMeter;
			grantMeter =headDistanceToNextRoute- distance.getMeter() ;
			if(grantMeter < 0) {
				grantMeter = 0;
			}
		}
		//すでに終端を通過している場合
		else if (headDistanceToNextRoute < 0){
			headDistanceToNextRoute = 0;
			grantMeter = 0;
		}
		//次の進路に未だ入っていない場合
		else {
			headDistanceToNextRoute = routeLenghtInMeter;
			grantMeter = 0;
		}
		
		return Length.fromMeter(grantMeter);

	}
	
	/**
	 * One course per train, set once in initPrediction.
	 */
	private Map<AbstractTrainSimulator, Course> predictedCourseMap = new HashMap<AbstractTrainSimulator, Course>();
	private Map<AbstractTrainSimulator, List<ResourceOccupancy>> predictedBlockingTime = new HashMap<>();
	/**
	 * For each request event, the time up to which its delay has already been applied to the
	 * stairway.
	 */
	private Map<RequestResourceEvent, Time> requestUpdateTimeMap =new HashMap<>();

}

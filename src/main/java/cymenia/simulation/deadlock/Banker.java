package cymenia.simulation.deadlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.logs.DeadlockLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * This class implements banker algorithm and treat it as a subtask.
 */
public class Banker implements IDeadlockTester, Callable<DeadlockTestResult>{

  public static int deep = 0;
  private static int MAX_DEEP = 9999;

  public static DeadlockLogger logger = DeadlockLogger.getInstance(MAX_DEEP);

  public static Banker getInstance(RequestResourceEvent requestEvent,
                                   Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
                                   Set<AbstractTrainSimulator> activeTrains, Time time){
    return new Banker(requestEvent,allocationMap,activeTrains, time);
  }

  private Banker(RequestResourceEvent requestEvent,
                 Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
                 Set<AbstractTrainSimulator> involvedTrains, Time time){
    this.requestEvent = requestEvent;
    this.requester = requestEvent.getSource();
    this.requestedResources = requestEvent.getRequestedResources();
    this.allocationMap = allocationMap;
    this.involvedTrains = involvedTrains;
    this.time = time;
  }



  /**
   * Call() method to implement the Callable for an asynchronous deadlock test.
   * @return DeadlockTestResult
   */
  @Override
  public DeadlockTestResult call() {
    return testDeadlock();
  }


  /**
   *   test a deadlock by trains testing if every train can pass through this junction use banker algorithm.
   *   If a train cannot pass, choose just earliest feasible resource found to judge if deadlock.
   */
  @Override
  public DeadlockTestResult testDeadlock() {

    if(requester.getTrain().getStatus() == SimpleTrain.ACTIVE && !hasJunctionTypeResource(requestedResources)){
      DeadlockTestResult result = DeadlockTestResult.asNoneDeadlock(requestEvent,null);
      return result;
    }

    //Initialise Potential Banker's Allocation and Claim Table

    for(AbstractTrainSimulator trainSimulator:involvedTrains){
      if(trainSimulator.equals(requester)){
        LinkedHashSet<IInfrastructureResource> OR = new LinkedHashSet<>();
        LinkedHashSet<IInfrastructureResource> MR = new LinkedHashSet<>();

        OR.addAll(trainSimulator.getOccupiedResources());
        MR.addAll(trainSimulator.getMaximumRequiredResources());

        for(IInfrastructureResource resource: requestedResources){
          OR.add(resource);
          MR.remove(resource);
        }

        ORMap.put(trainSimulator,OR);
        MRMap.put(trainSimulator,MR);

      }else{
        ORMap.put(trainSimulator, trainSimulator.getOccupiedResources());
        MRMap.put(trainSimulator, trainSimulator.getMaximumRequiredResources());
      }
    }
    long milliseconds;
    Date start = new Date();

    while(true){

      if(passedTrains.size() >= involvedTrains.size()){
        Date end = new Date();
        milliseconds = end.getTime()-start.getTime();

        DeadlockTestResult result = DeadlockTestResult.asNoneDeadlock(requestEvent,null);
        DeadlockLogger.log(time,result,1, milliseconds);
        return result;
      }

      boolean hasNewTrainPassed = tryGoThroughNewTrains();

      if(!isRelevantToDeadlock()){
        Date end = new Date();
        milliseconds = end.getTime()-start.getTime();
        DeadlockTestResult result = DeadlockTestResult.asNoneDeadlock(requestEvent,null);
        DeadlockLogger.log(time,result,1, milliseconds);
        return result;
      }

      if(!hasNewTrainPassed){
        IInfrastructureResource feasibleResource = getLastFeasibleResource();

        if(feasibleResource != null){
          Date end = new Date();
          milliseconds = end.getTime()-start.getTime();
          DeadlockTestResult result = DeadlockTestResult.asNoneDeadlock(requestEvent,feasibleResource);
          DeadlockLogger.log(time,result,2, milliseconds);
          return result;
        }

        Date end = new Date();
        milliseconds = end.getTime()-start.getTime();
        //Detect a deadlock.
        Set<AbstractTrainSimulator> failedTrains = new HashSet<>();
        failedTrains.addAll(involvedTrains);
        failedTrains.removeAll(passedTrains);

        DeadlockTestResult result = DeadlockTestResult.createDeadlock(requestEvent, failedTrains);
        result.setOverlapOfRequester(getOverlapOfRequester());

        DeadlockLogger.log(time,result,0, milliseconds);
        return result;
      }
    }

  }

  private boolean hasJunctionTypeResource(Collection<IInfrastructureResource> requestedResources){
    for(IInfrastructureResource resource: requestedResources){
      for(LinkEdge edge : resource.getPath().getEdges()){
        if(!(edge.getLink().getInfrastructureElement() instanceof Track)){
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Use banker algorithm to search through the all trains whether it can pass. If any one can pass,
   * it is added to the passedTrains. return value means whether it has new train passed.
   * @return boolean: is any new train passed
   */
  private boolean tryGoThroughNewTrains(){
    this.overlaps.clear();

    int numberOfLastPassedTrains = passedTrains.size();
    for(AbstractTrainSimulator currentCheckedTrain :involvedTrains){

      if(passedTrains.contains(currentCheckedTrain)){
        continue;
      }

      //Trains that on the other side cannot interfere this train. (that means there is no overlap)
      if(currentCheckedTrain.getTrain().getStatus() == SimpleTrain.TERMINATED){
        passedTrains.add(currentCheckedTrain);
        continue;
      }

      checkIndividualTrain(currentCheckedTrain);
    }
    if(passedTrains.size() > numberOfLastPassedTrains){
      return true;
    }
    return false;
  }

  private void checkIndividualTrain(AbstractTrainSimulator currentCheckedTrain){
    LinkedHashSet<IInfrastructureResource> OR = ORMap.get(currentCheckedTrain);
    LinkedHashSet<IInfrastructureResource> MR = MRMap.get(currentCheckedTrain);
    boolean isAllMRAvailable = true;
    for(IInfrastructureResource currentCheckedResource:MR){
        if(!OR.contains(currentCheckedResource)){
          if(!isSuppoesedToBeFree(currentCheckedResource,currentCheckedTrain)){
            isAllMRAvailable = false;
            break;
          }
        }
    }
    if(isAllMRAvailable){
      passedTrains.add(currentCheckedTrain);
    }
  }


  /**
   *  Checks whether a resource can be expected to be free for the checked train.
   *  Other trains are tested against the requested resources, the requester against the current occupiers.
   */
  private boolean isSuppoesedToBeFree(IInfrastructureResource currentCheckedResource,
      AbstractTrainSimulator currentCheckedTrain){
    boolean isRequester = currentCheckedTrain.equals(requester);
    
    if(!isRequester){
      for(IInfrastructureResource requestedResource : requestedResources){
        OverlapType type = requestedResource.getOverlapType(currentCheckedResource);
        if(!type.equals(OverlapType.NONE)){
          OverlapInBanker overlap = new OverlapInBanker(requester,currentCheckedTrain,currentCheckedResource);
          overlaps.add(overlap);
          return false;
        }
      }
    }else{
      //test against other trains but without in-station events' resources
      for(LinkEdge edge : currentCheckedResource.getPath().getEdges()){
        IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
        if(allocation != null){
          for(AbstractTrainSimulator occupier : allocation.getOccupiers(edge)){
            if(!passedTrains.contains(occupier)
                //not occupied by the checked train itself
                && !currentCheckedTrain.equals(occupier)
                //train that has already left, cannot move in
                && occupier.getTrain().getStatus() != SimpleTrain.TERMINATED){
              OverlapInBanker overlap = new OverlapInBanker(occupier,currentCheckedTrain,currentCheckedResource);
              overlaps.add(overlap);
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Find the first overlap whose requester is the requesting train.
   * @return the overlap, or null if there is none
   */
  private OverlapInBanker getOverlapOfRequester(){
    for(OverlapInBanker overlap : overlaps){
      if(overlap.getRequester().equals(requester)){
        return overlap;
      }
    }
    return null;
  }

  /**
   * Judge whether if the requester can pass then it is unnecessary to test the deadlock.
   *
   * @return boolean
   */
  private boolean isRelevantToDeadlock() {
    if(passedTrains.contains(requester)){
      return false;
    }
    return true;
  }

  /**
   * Search the requester's partial releasing routes for a feasible resource.
   * If the feasible resource exists, it means that no deadlock.
   *
   * A route is rejected as a whole if any of its resources overlaps an occupied resource of another train.
   * Otherwise it is walked backwards until enough length for the train is found without
   * opposing, crossing or merging another train's required resources.
   *
   * @return
   *      the last resource of the first feasible route, or null
   */
  private IInfrastructureResource getLastFeasibleResource(){

    LinkedHashSet<List<IInfrastructureResource>> MRInPartialReleasing = requester.getMaximumRequiredResourcesInPartialReleasing();

    int searchedMR = 0;

    for(List<IInfrastructureResource> MRRoute:MRInPartialReleasing) {
      if(searchedMR >= MAX_DEEP){
        return null;
      }

      double meter=0,trainLength;
      IInfrastructureResource testedFeasibleResource;

      boolean hasInfeasibleRousourceInMRRoute=false,isEnoughLengthFounded=false;

      trainLength = requester.getTrain().getDefinition().getLength().getMeter();

      //search the reverse route and stop at the first overlap with another train's occupied resources
      for(int i = MRRoute.size()-1; i>=0; i--){
        testedFeasibleResource = MRRoute.get(i);

        for(AbstractTrainSimulator otherTrain:involvedTrains){

          if(otherTrain.equals(requester)){
            continue;
          }

          LinkedHashSet<IInfrastructureResource> otherORs = new LinkedHashSet<>();
          otherORs.addAll(ORMap.get(otherTrain));

          for(IInfrastructureResource otherOR:otherORs){
            OverlapType overlap = otherOR.getOverlapType(testedFeasibleResource);
            if(!overlap.equals(OverlapType.NONE)){
              return null;
            }
          }
        }
      }

      testedFeasibleResource = null;
      for(int i = MRRoute.size()-1; i>=0; i--){
        testedFeasibleResource = MRRoute.get(i);

        for(AbstractTrainSimulator otherTrain:involvedTrains){

          if(otherTrain.equals(requester)){
            continue;
          }

          LinkedHashSet<IInfrastructureResource> otherMRs = new LinkedHashSet<>();
          otherMRs.addAll(MRMap.get(otherTrain));

          for(IInfrastructureResource otherMR:otherMRs){
            OverlapType overlap = otherMR.getOverlapType(testedFeasibleResource);
            if((overlap.equals(OverlapType.OPPOSING)||overlap.equals(OverlapType.CROSSING)||overlap.equals(OverlapType.MERGING))
                && !isEnoughLengthFounded){
              hasInfeasibleRousourceInMRRoute = true;
              meter=0;
              break;
            }
          }
          if(hasInfeasibleRousourceInMRRoute){
            break;
          }
        }

        if(hasInfeasibleRousourceInMRRoute){
          break;
        }
        if(!isEnoughLengthFounded){
          meter+=testedFeasibleResource.getPath().getLength().getMeter();
          if(meter>=trainLength){
            isEnoughLengthFounded=true;
            //Enough physical space of the train has been found.
            break;
          }
        }

      }

      searchedMR++;
      if(isEnoughLengthFounded && !hasMergingTrainBeforeFeasibleResources(testedFeasibleResource)){
        if(searchedMR > deep){
          deep = searchedMR;
        }
        return MRRoute.get(MRRoute.size()-1);
      }
    }

    return null;
  }

  /**
   * Search in the MR resources of the requester sequentially. Return true if a passed or corelated train
   * merges into them and continues on the same path up to the startFeasibleResource.
   * Return false once the startFeasibleResource is reached.
   * @param startFeasibleResource
   *      start feasible resource
   * @return true if such a merging train exists before the startFeasibleResource
   */
  private boolean hasMergingTrainBeforeFeasibleResources(IInfrastructureResource startFeasibleResource){
    ArrayList<IInfrastructureResource> MRs = new ArrayList<>();
    MRs.addAll(requester.getMaximumRequiredResources());
    LinkedHashSet<AbstractTrainSimulator> corelatedTrains = findCorelatedTrains();

    for(int indexMR = 0; indexMR < MRs.size(); indexMR++){
      IInfrastructureResource MR = MRs.get(indexMR);
      if(MR.equals(startFeasibleResource)){
        return false;
      }
      for(AbstractTrainSimulator otherTrain: involvedTrains){
        if(otherTrain.equals(requester) ||
            (!passedTrains.contains(otherTrain) && !corelatedTrains.contains(otherTrain))){
          continue;
        }
        ArrayList<IInfrastructureResource> overlapTrainMRs = new ArrayList<>();
        overlapTrainMRs.addAll(MRMap.get(otherTrain));

        for(int indexOtherMR = 0; indexOtherMR < overlapTrainMRs.size(); indexOtherMR++){
          IInfrastructureResource otherMR = overlapTrainMRs.get(indexOtherMR);
          OverlapType type = otherMR.getOverlapType(MR);
          if(type.equals(OverlapType.MERGING)){
            List<LinkEdge> mergeEdges = new ArrayList<>();

            for(int i = indexMR+1; i < MRs.size(); i++){
              IInfrastructureResource mr = MRs.get(i);
              if(mr.equals(startFeasibleResource)){
                //reach the startFeasibleResource, no need to go further
                break;
              }
              mergeEdges.addAll(mr.getPath().getEdges());
            }

            LinkPath mergePath = LinkPath.create(mergeEdges);
            List<LinkEdge> otherEdges = new ArrayList<>();

            for(int i = indexOtherMR+1; i < overlapTrainMRs.size(); i++){
              IInfrastructureResource mr = overlapTrainMRs.get(i);
              if(mr.getPath().equals(startFeasibleResource.getPath())){
                break;
              }
              otherEdges.addAll(mr.getPath().getEdges());
            }

            LinkPath otherPath = LinkPath.create(otherEdges);

            if(mergePath.equals(otherPath)){
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Follow the overlaps starting from a specific train. Returns the chain if it leads back
   * to a train already in it, otherwise an empty set.
   */
  private LinkedHashSet<AbstractTrainSimulator> findOverlapChain(AbstractTrainSimulator train){
    LinkedHashSet<AbstractTrainSimulator> chain = new LinkedHashSet<>();
    OverlapInBanker furtherOverlap = findFurthersOverlap(train);
    chain.add(train);

    while(furtherOverlap != null){
      if(chain.contains(furtherOverlap.getOccupier())){
        return chain;
      }

      chain.add(furtherOverlap.getOccupier());
      furtherOverlap = findFurthersOverlap(furtherOverlap.getOccupier());
    }

    return new LinkedHashSet<>();
  }

  private OverlapInBanker findFurthersOverlap(AbstractTrainSimulator requester){
    for(OverlapInBanker overlap : overlaps){
      if(overlap.getRequester().equals(requester)){
        return overlap;
      }
    }
    return null;
  }


  /**
   * Analyse which trains might block the path of the requester.
   * Put the overlap chain of the requester and all trains hindering it into one set.
   * @return
   *      corelated trains
   */
  private LinkedHashSet<AbstractTrainSimulator> findCorelatedTrains() {
    //Firstly, find all trains in one way(Overlaps) to requester. (chain)
    LinkedHashSet<AbstractTrainSimulator> overlapChain = findOverlapChain(requester);

    LinkedHashSet<AbstractTrainSimulator> trains = new LinkedHashSet<>();
    trains.addAll(overlapChain);

    boolean isNewTrainFound = true;
    while (isNewTrainFound){
      isNewTrainFound = false;

      //if this train's OR includes another train's MR,(not a start point) add it to trains.
      for(AbstractTrainSimulator testTrain: involvedTrains){
        if(!trains.contains(testTrain) && !passedTrains.contains(testTrain)){
          boolean hasHinderance = false;

          for(IInfrastructureResource or : ORMap.get(testTrain)){

            for(AbstractTrainSimulator train : trains){
              ArrayList<IInfrastructureResource> MRs = new ArrayList<>();
              MRs.addAll(MRMap.get(train));

              for(IInfrastructureResource mr : MRs){
                if(!mr.getOverlapType(or).equals(OverlapType.NONE)){
                  trains.add(testTrain);
                  hasHinderance = true;
                  isNewTrainFound = true;
                  break;
                }
              }
              if(hasHinderance){
                break;
              }
            }
            if(hasHinderance){
              break;
            }

          }
        }

      }

    }
    return trains;
  }



  //Requested Resources of the requester
  private final List<IInfrastructureResource> requestedResources;


  /** These attributes are used by each function to be needed to be tested separately. **/
  //Requester of the test and the event
  private final AbstractTrainSimulator requester;
  private final RequestResourceEvent requestEvent;
  //Infrastructure Element - Allocation Map (Like P in US Banker Algorithm)
  private final Map<InfrastructureElement,IInfrastructureElementAllocation> allocationMap;
  //The trains involved in a conditional deadlock
  private final Set<AbstractTrainSimulator> involvedTrains;

  /** These attributes are used by other methods in the Class, thus defined as common attributes. **/
  //Overlapped resources with other trains Map in a conditional deadlock
  private List<OverlapInBanker> overlaps = new ArrayList<>();
  //List of trains which can release resources (Keystone of the Algorithm)
  private Set<AbstractTrainSimulator> passedTrains = new HashSet<>();
  //Potential Bankers' Allocation Map (manipulated version of U) and Bankers' Claim Map (manipulated version of MX)
  private Map<AbstractTrainSimulator,LinkedHashSet<IInfrastructureResource>> MRMap = new HashMap<>();
  private Map<AbstractTrainSimulator,LinkedHashSet<IInfrastructureResource>> ORMap = new HashMap<>();
  //Test time for the detection
  private Time time;
}

/*
 * Holds one disturbance rule: its kind, the distribution that durations are sampled from, and an
 * optional train class group and start station that narrow where it applies. Instances are built
 * only through create and cannot be changed afterwards. Equality and hashing cover all four
 * fields, so equal rules can serve as map or set keys.
 */
package cymenia.simulation.disturbances;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.util.random.DistributionDefinition;

public class DisturbanceDefinition {
  /**
   * Static and non-final, so any code can change this value for every definition at once; no code
   * in this class reads it.
   */
  public static double maxDisturbanceInSecond = 3600.0;

  private DisturbanceType type;
  private DistributionDefinition distributionDef;
  private TrainClassGroup trainClassGroup;
  private Station startStation;

  /**
   * Passes its arguments straight to the private constructor without checks, so any field may be
   * null; a null group or station is read elsewhere as "no restriction".
   */
  public static DisturbanceDefinition create(
      DisturbanceType type,
      DistributionDefinition distributionDef,
      TrainClassGroup trainClassGroup,
      Station startStation) {
    return new DisturbanceDefinition(type, distributionDef, trainClassGroup, startStation);
  }

  private DisturbanceDefinition(
      DisturbanceType type,
      DistributionDefinition distributionDef,
      TrainClassGroup trainClassGroup,
      Station startStation) {
    super();
    this.type = type;
    this.distributionDef = distributionDef;
    this.trainClassGroup = trainClassGroup;
    this.startStation = startStation;
  }

  public DisturbanceType getType() {
    return type;
  }

  public DistributionDefinition getDistributionDef() {
    return distributionDef;
  }

  public TrainClassGroup getTrainClassGroup() {
    return trainClassGroup;
  }

  public Station getStartStation() {
    return startStation;
  }

  /**
   * Combines the four fields with the usual multiplier of 31, and a null field counts as 0. It
   * uses the same fields as equals, so equal definitions get equal hash codes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((distributionDef == null) ? 0 : distributionDef.hashCode());
    result = prime * result + ((startStation == null) ? 0 : startStation.hashCode());
    result = prime * result + ((trainClassGroup == null) ? 0 : trainClassGroup.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    DisturbanceDefinition other = (DisturbanceDefinition) obj;
    if (distributionDef == null) {
      if (other.distributionDef != null) return false;
    } else if (!distributionDef.equals(other.distributionDef)) return false;
    if (startStation == null) {
      if (other.startStation != null) return false;
    } else if (!startStation.equals(other.startStation)) return false;
    if (trainClassGroup == null) {
      if (other.trainClassGroup != null) return false;
    } else if (!trainClassGroup.equals(other.trainClassGroup)) return false;
    // Identity comparison is enough here because enum constants are singletons, and it also
    // handles null types on either side.
    if (type != other.type) return false;
    return true;
  }

  @Override
  public String toString() {
    return "DisturbanceDefinition [type="
        + type
        + ", distributionDef="
        + distributionDef
        + ", trainClass="
        + trainClassGroup
        + ", startStation="
        + startStation
        + "]";
  }
}

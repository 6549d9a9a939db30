/*
 * Declares a resource that exposes its link path and reports how it overlaps an occupied resource.
 */
package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;

public interface IInfrastructureResource {
    public LinkPath getPath();
    public OverlapType getOverlapType(IInfrastructureResource  occupiedResource);
}

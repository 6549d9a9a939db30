package cymenia.messages;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Represents a pair of the time that train with this ID blocks a specific IR, and the time where it will be released.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceOccupancyMessage implements Serializable {
    private int train_id;
    private int IR_id;
    private long start_blocking_time;
    private long relesse_time;

    
    public ResourceOccupancyMessage(int train_id, int iR_id, long start_blocking_time, long relesse_time) {
        this.train_id = train_id;
        IR_id = iR_id;
        this.start_blocking_time = start_blocking_time;
        this.relesse_time = relesse_time;
    }

    private ResourceOccupancyMessage() {} // for JAXB

    public int getTrain_id() {
        return train_id;
    }


    public int getIR_id() {
        return IR_id;
    }


    public long getStart_blocking_time() {
        return start_blocking_time;
    }


    public long getRelesse_time() {
        return relesse_time;
    }
    
    
}

package cymenia.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import messages.TrainMetaT;

/**
 * Represents the message that a Train without RBC receives from other trains or from the IR
 */
public class DispatchingMessage extends Message{

    private static final long serialVersionUID = 1L;
    /**ID of the train that asks for information*/
    private int train_id;
    /**ID of the IR requested*/
    private int IR_id;
    /**Decision made*/
    private int decision;
    /** Arraylist with Coordinates, Velocities and Directions of the trains from the specific IR. */
    protected ArrayList<TrainMetaT> trainMetaList;

    public DispatchingMessage(int sender_id, int trip_id,MessageType mt, int train_id, int IR_id, long ts, int dec) {
        super(mt, sender_id, trip_id, ts);
        this.train_id = train_id;
        this.IR_id = IR_id;
        this.decision = dec;
        this.trainMetaList = new ArrayList<TrainMetaT>();
    }


    public int getTrain_id() {
        return train_id;
    }

    public int getIR_id() {
        return IR_id;
    }

    public int getDecision() {
        return decision;
    }


    @Override
    public ByteBuffer toByteBuffer() {
        return null;
    }


    @Override
    public String toString() {
        return new StringBuilder("DispatchingMessage [").append(super.toString())
				.append(", train_id=").append(train_id)
                .append(", IR_id=").append(IR_id)
				.append(", decision=").append(decision).append("]")
				.toString();
    }

    
}

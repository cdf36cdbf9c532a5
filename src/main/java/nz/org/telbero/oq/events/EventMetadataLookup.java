package nz.org.telbero.oq.events;

import java.nio.ByteBuffer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.hdf5.H5CompoundMember;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.cursor.H5FixedSizeCursor;
import nz.org.telbero.hdf5.types.H5CompoundType;

/**
 * Lookup table giving rupture metadata for an event.
 * 
 * This lookup expects integer event ids (indexes into the events dataset), and returns a tuple containing
 * the source, rupture and occurrence rate data for the event's rupture.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class EventMetadataLookup implements LookupTable {

    /**
     * Member order here must match the value array order built in lookup.
     */
    private final static Struct VALUE_STRUCT = Struct.of("source_id", Types.TEXT,   //Source ID
                                                         "rup_id", Types.INTEGER,   //Rupture ID
                                                         "n_occ", Types.INTEGER,    //Number of occurrences
                                                         "occurrence_rate", Types.FLOATING, //total occurrence rate
                                                         "event_rate", Types.FLOATING   //occurrence rate per event
                                                         );
    
    @Getter
    private final Type keyType = Types.INTEGER;
    @Getter
    private final Type valueType = VALUE_STRUCT;

    /**
     * These cursors are shared by every caller, so all reads through them happen inside
     * synchronized(this).
     */
    private final H5FixedSizeCursor eventCursor;
    private final H5CompoundMember ruptureMember;
    private final H5FixedSizeCursor ruptureCursor;
    private final H5CompoundMember sourceIdMember;
    private final H5CompoundMember numberOccurencesMember;
    private final H5CompoundMember occurenceRateMember;
    private final Function<ByteBuffer, String> readSourceId;
    
    /**
     * Members are resolved once here, so lookup only positions cursors and reads fields.
     */
    public EventMetadataLookup(H5Dataset eventDataset, 
                               H5Dataset ruptureDataset) {
        
        this.eventCursor = (H5FixedSizeCursor)eventDataset.openCursor();
        //Rupture id
        H5CompoundType eventType = (H5CompoundType)eventDataset.getDataType();
        // Each event's rup_id is used as a row index into the rupture dataset.
        this.ruptureMember = eventType.findMember("rup_id");

        this.ruptureCursor = (H5FixedSizeCursor)ruptureDataset.openCursor();

        //Source id, number of occurences, occurence rate
        H5CompoundType ruptureType = (H5CompoundType)ruptureDataset.getDataType();
        //Support for the old 'srcidx' or newer 'source_id' data
        //TODO: migrate srcidx to source_id?
        if (ruptureType.findIndex("source_id") >= 0) {
            this.sourceIdMember = ruptureType.findMember("source_id");
            this.readSourceId = (bb) -> (String)this.ruptureCursor.peek(this.sourceIdMember);
        } else {
            this.sourceIdMember = ruptureType.findMember("srcidx");
            // The numeric srcidx is turned into text with a prefix, so source_id stays TEXT for
            // both layouts.
            this.readSourceId = (bb) -> "srcidx=" + this.ruptureCursor.peek(this.sourceIdMember).toString();
        }
        
        // n_occ and occurrence_rate must exist in the rupture type whichever source field is
        // present.
        this.numberOccurencesMember = ruptureType.findMember("n_occ");
        this.occurenceRateMember = ruptureType.findMember("occurrence_rate");
    }

    /**
     * Uses the {@link #eventCursor} to get the ruptureId for the provided eventId
     * 
     * IMPORTANT: Caller must synchronise on the 'this' instance
     * 
     * @param eventId event id to lookup rupture id for
     * @return rupture id
     */
    private long getRuptureId(long eventId) {
        eventCursor.setCurrentIndex(eventId);
        // Must come after setCurrentIndex and before peek, the same order lookup uses for the
        // rupture cursor.
        eventCursor.getByteBuffer();
        // Read through Number, so any integer width stored in the file gives a long.
        return ((Number)eventCursor.peek(ruptureMember)).longValue();
    }
    
    /**
     * Return rupture metadata for the specified event id.
     * 
     * This method is synchronized with other invocations of this method, as the underlying {@link #eventCursor} 
     * and {@link #ruptureCursor} are SHARED by all callers of this function
     * 
     * @see nz.org.telbero.engine.lookup.LookupTable#lookup(java.lang.Object)
     */    
    @Override
    public Object lookup(Object key) {
        
        // The key must be a boxed Long; any other Number type fails this cast.
        long eventId = (long)key;
       
        // Event and rupture cursor positions must not change between setCurrentIndex and the peeks
        // that follow.
        synchronized(this) {
            long ruptureId = getRuptureId(eventId);

            //Got the rupture id; position the rupture cursor
            ruptureCursor.setCurrentIndex(ruptureId);
            ByteBuffer bb = ruptureCursor.getByteBuffer();
            // readSourceId peeks at the rupture cursor's current row; it does not read the passed
            // buffer.
            String sourceId = this.readSourceId.apply(bb);

            //Number of occurrences
            long numberOccurrences = ((Number)ruptureCursor.peek(this.numberOccurencesMember)).longValue();
            //Occurence rate
            double occurrenceRate = ((Number)ruptureCursor.peek(this.occurenceRateMember)).doubleValue();
            //Event rate; derived by calculating occurence rate / num occurences
            double eventRate = occurrenceRate / numberOccurrences;

            // Example: occurrence_rate 0.02 with n_occ 4 gives event_rate 0.005. If n_occ is 0,
            // the double division gives Infinity, or NaN when the rate is also 0.
            return Tuple.ofValues(VALUE_STRUCT, 
                                  new Object[] {sourceId,       //Source
                                                ruptureId,      //Rupture id
                                                numberOccurrences,      //Number of Occurences
                                                occurrenceRate,   //Occurrence rate (for the rupture)
                                                eventRate});      //Occurence rate for each event
        }
        
    }
}

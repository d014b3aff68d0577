package unnamed;

/**
 * Data class to track activity on a service window.
 */
final class Chunk {
    int start;
    int end;

    public Chunk(ResumeRequestQueue queue, int start, int end) {
        // The queue argument is not stored; this only logs the chunk bounds.
        ResumeRequestQueue.log("WindowResumeService.Chunk(" + start +
                ", " +
                end + ")");
        this.start = start;
        this.end = end;
    }
}

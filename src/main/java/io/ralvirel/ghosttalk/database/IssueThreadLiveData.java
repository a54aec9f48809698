package io.ralvirel.ghosttalk.database;

import io.ralvirel.ghosttalk.data.IssueThreadData;

/**
 * Live view of one issue's discussion thread at "/issueThreads/<uid>": the meta (the issue's
 * contents) and, through the chat screen, its messages. An issue thread has no members or last
 * message, so it is published as soon as the meta has been read.
 */
public class IssueThreadLiveData extends ThreadLiveData<IssueThreadData> {

    /**
     * threadData.uid must be set, as it forms the thread path.
     */
    public IssueThreadLiveData(IssueThreadData threadData) {
        super(threadData);
    }

    @Override
    public String getPath(IssueThreadData threadData) {
        // Followed by ThreadLiveData for both the meta and the messages.
        return "/issueThreads/" + threadData.uid;
    }

    @Override
    protected void completeMetaLoad(IssueThreadData threadData) {
        // The base calls this on every meta callback until the meta arrives; the value is set once.
        if (getValue() == null) {
            completeLoad(threadData);
        }
    }
}

/*
 * Runs detectBorder with the task's fragment and path; ImageLoadTask queues it on a worker thread.
 */
package com.pelrofen.salesforcecard.edit;

class ImageLoadCallback implements Runnable {
    private final ImageLoadTask task;

    ImageLoadCallback(ImageLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.detectBorder(task.path);
    }

}

// GET /fail: throws, so the request ends with 500 (the error is logged)
def onGET() {
    throw new IllegalStateException('failed on purpose')
}

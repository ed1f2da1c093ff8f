def processData(message) {
    message.setBody("changed")
    throw new IllegalStateException("broken")
}

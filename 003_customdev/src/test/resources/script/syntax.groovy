def processData(message) {
    message.setBody("changed"
}

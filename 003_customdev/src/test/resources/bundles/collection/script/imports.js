importPackage(java.util);

function processData(message) {
    message.setBody(new ArrayList(Arrays.asList("a", "b")).size() + " items");
    return message;
}

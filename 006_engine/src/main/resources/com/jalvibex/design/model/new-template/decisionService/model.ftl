{
  "resourceId": "canvas",
  "stencil": {"id": "DMNDiagram"},
  "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 1485, "y": 700}},
  "properties": {"id": "definition_${model.key?json_string}", "key": "${model.key?json_string}"},
  "childShapes": [
    {
      "resourceId": "${model.key?json_string}",
      "stencil": {"id": "DecisionService"},
      "bounds": {"upperLeft": {"x": 40, "y": 40}, "lowerRight": {"x": 540, "y": 440}},
      "properties": {"id": "${model.key?json_string}", "name": "${model.name?json_string}"},
      "childShapes": [],
      "dockers": []
    }
  ]
}
